package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * The game runs here on the Cocos engine, which is not part of this project, so this screen stays blank.
 */
public class AppActivity extends Activity {
}
