package com.utils;

public class MathUtils
{
  public static int sign(double value)
  {
    // Gives -1, 0 or 1. NaN casts to 0.
    return (int)Math.signum(value);
  }
}
