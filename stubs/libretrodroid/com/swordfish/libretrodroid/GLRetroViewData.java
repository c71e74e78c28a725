/*
 * Stand-in for LibretroDroid's GLRetroViewData (LibretroDroid is not served here): what the app
 * hands the emulator view before it starts. See README, "Stand-ins".
 */
package com.swordfish.libretrodroid;

import android.content.Context;

public final class GLRetroViewData {
    String coreFilePath, gameFilePath, savesDirectory, systemDirectory;
    byte[] saveRAMState;
    boolean rumbleEventsEnabled;
    ShaderConfig shader = ShaderConfig.Default.INSTANCE;
    Variable[] variables = new Variable[0];

    public GLRetroViewData(Context context) {}

    public void setCoreFilePath(String value) { coreFilePath = value; }
    public void setGameFilePath(String value) { gameFilePath = value; }
    public void setSavesDirectory(String value) { savesDirectory = value; }
    public void setSystemDirectory(String value) { systemDirectory = value; }
    public void setSaveRAMState(byte[] value) { saveRAMState = value; }
    public void setRumbleEventsEnabled(boolean value) { rumbleEventsEnabled = value; }
    public void setShader(ShaderConfig value) { shader = value; }
    public void setVariables(Variable[] value) { variables = value; }
}
