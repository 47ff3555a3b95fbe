package studio.teltanix.shared

import android.os.Bundle
import org.cocos2dx.lib.Cocos2dxActivity

/**
 * The game's activity, which the native side reaches through GlobalVariables.gameActivity.
 */
class GameActivity : Cocos2dxActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalVariables.gameActivity = this
    }
}
