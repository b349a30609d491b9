package com.utils;

public class MathUtils
{
  public static int sign(double value)
  {
    // Gives -1, 0 or 1. NaN casts to 0.
    return (int)Math.signum(value);
  }
  
  public static double clamp(double value, double min, double max)
  {
    // Keeps the value within min..max (WindowNotification.setOpacity calls it).
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
}
