/*
 * Holds one sampled pixel: its position, colour, raw and adjusted brightness, and a used flag that
 * callers set. Pixels sort in ascending order of adjusted brightness, and getColorByte packs the
 * colour into a single byte.
 */
package veldavik;

import java.awt.Color;
import java.io.Serializable;

public class Pixel implements Comparable, Serializable {
	private static final long serialVersionUID = -6538893848936468036L;
	protected int x = 0;
	protected int y = 0;
	protected Color color;
	protected int brightness;
	protected int adjustedBrightness;
	protected boolean used = false;

	public Pixel(int x, int y, Color color, int brightness, int adjustedBrightness) {
		this.x = x;
		this.y = y;
		this.color = color;
		this.brightness = brightness;
		this.adjustedBrightness = adjustedBrightness;
	}
	
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
	public byte getColorByte() {
		// RRRGGGBB
		// Define the colors mask...
		int rgb = this.color.getRGB();
		// Keeps the top 3 bits of red and green and the top 2 bits of blue. Red 0xFF, green 0x80
		// and blue 0x40 give 0xE0 | (0x80>>3 = 0x10) | (0x40>>6 = 0x01) = 0xF1.
		int red = (rgb>>16)&0xe0; 
		int green = (rgb>>8)&0xe0;	
		int blue = rgb&0xc0;
		return (byte)(red | (green>>3) | (blue>>6));
	}
	
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	
	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}
	
	public int compareTo(Object o) {
		Pixel compareToPixel = (Pixel)o;
		// Ascending order: a pixel with adjusted brightness 50 sorts before one with 120.
		return this.getAdjustedBrightness()-compareToPixel.getAdjustedBrightness();
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public int getAdjustedBrightness() {
		return adjustedBrightness;
	}

	public void setAdjustedBrightness(int adjustedBrightness) {
		this.adjustedBrightness = adjustedBrightness;
	}
}
