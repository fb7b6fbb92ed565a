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
      // Both paths are absolute and fixed, so this test is tied to that folder layout.
      scriptRunner.setParameter("ImageFolder", "C:/VeldaVik/images");
      
      // Run the script!
      scriptRunner.runScript("C:/VeldaVik/scripts/CalculatorDemo.txt");
      
	}
 

}
