/*
 * Adjusts two current-user registry DWORD values on Windows by running reg.exe, first the intranet
 * zone flags and then the Edge loopback setting. Each change reads the value through
 * getRegistryDWord, does nothing when that returns -1, and writes back through setRegistryDWord
 * only when the target bit needs changing.
 */
package br.com.torlavia.verify;

import br.com.torlavia.util.LSGSystemLog;

import java.io.IOException;

public class LSSVerifyWindows 
  extends LSSVerifyBase
{
  @Override
public void verify() {
    doConfigureIntranetZone();
    doConfigureEdgeLoopback();
  }
  
  // Clears bit 16 of the local intranet zone flags when it is set
  public void doConfigureIntranetZone()
  {
    String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Zones\\1";
    String valueName = "Flags";
    int bit = 16;
    int flag = getRegistryDWord(key, valueName);
    if (flag != -1) {
      if ((flag & bit) == bit) {
        // XOR clears the bit here because the check above proved it set, e.g. flags 0x13 become
        // 0x03.
        setRegistryDWord(key, valueName, flag ^ bit);
      }
    }
  }
  
  // Enables localhost loopback for Edge when it is not yet allowed
  public void doConfigureEdgeLoopback()
  {
    String key = "HKCU\\Software\\Classes\\Local Settings\\Software\\Microsoft\\Windows\\CurrentVersion\\AppContainer\\Storage\\microsoft.microsoftedge_8wekyb3d8bbwe\\MicrosoftEdge\\ExperimentalFeatures";
    String valueName = "AllowLocalhostLoopback";
    int bit = 1;
    int flag = getRegistryDWord(key, valueName);
    // When the value cannot be read, nothing is written.
    if (flag != -1) {
      if ((flag & bit) != bit) {
        // OR sets bit 1 and keeps the other bits, e.g. 0 becomes 1 and 2 becomes 3.
        setRegistryDWord(key, valueName, flag | bit);
      }
    }
  }
  
  // Returns the DWORD value read through reg.exe, or -1 when it cannot be read
  protected int getRegistryDWord(String key, String name)
  {
    String match = "0x";
    StringBuilder command = new StringBuilder();
    command.append(System.getenv("windir") + "\\system32\\reg.exe ");
    command.append("query ");
    // The key is quoted because it contains spaces.
    command.append("\"" + key + "\" ");
    command.append("/v ");
    command.append(name);
    String ret = "";
    try
    {
      ret = execProcess(command.toString(), match);
    }
    catch (IOException ex)
    {
      LSGSystemLog.log("O comando não pode ser executado. " + command.toString());
    }
    if (ret == "") {
      return -1;
    }
    String[] parsed = ret.split(" ");
    int count = parsed.length;
    for (int i = 0; i < count; i++)
    {
      String text = parsed[i];
      if (text.startsWith(match)) {
        try
        {
          // The token after the 0x prefix is parsed as base 16, e.g. 0x13 gives 19; values of
          // 0x80000000 or more do not fit an int and throw, so the loop moves on and -1 results.
          return Integer.parseInt(text.trim().split(match)[1], 16);
        }
        catch (NumberFormatException ignored) {}
      }
    }
    return -1;
  }
  
  /**
   * Writes the value as a decimal REG_DWORD with /f so an existing value is overwritten; returns
   * false only when the command throws IOException.
   */
  protected boolean setRegistryDWord(String key, String name, int value)
  {
    StringBuilder command = new StringBuilder();
    command.append(System.getenv("windir") + "\\system32\\reg.exe ");
    command.append("add ");
    command.append("\"" + key + "\" ");
    command.append("/f ");
    command.append("/v ");
    command.append(name + " ");
    command.append("/t ");
    command.append("REG_DWORD ");
    command.append("/d ");
    command.append(value + " ");
    try
    {
      execProcess(command.toString());
      return true;
    }
    catch (IOException ex)
    {
      LSGSystemLog.log("O comando não pode ser executado. " + command.toString());
    }
    return false;
  }
}
