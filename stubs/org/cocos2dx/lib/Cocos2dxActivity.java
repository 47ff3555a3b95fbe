package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity: a plain Activity, so that the game's activity
 * runs without the engine's native renderer.
 */
public class Cocos2dxActivity extends Activity {
}
