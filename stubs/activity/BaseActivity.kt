// Stand-in for the UI engine's activity, which is not part of this project: a plain Android activity.
package activity

import android.app.Activity

open class BaseActivity : Activity()
