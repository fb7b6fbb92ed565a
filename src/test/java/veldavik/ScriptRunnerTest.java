package veldavik;

import org.junit.Test;

/**
 * Sample test that runs a script with the script runner.
 */
public class ScriptRunnerTest {

	@Test
	public void test()
	{
      ScriptRunner scriptRunner = new ScriptRunner(new ScriptLoggerTest());
      // Both paths are relative to the working directory, the repository's root.
      scriptRunner.setParameter("ImageFolder", "images");
      
      // Run the script!
      scriptRunner.runScript("scripts/CalculatorDemo.txt");
      
	}
 

}
