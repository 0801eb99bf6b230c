// Stand-in for the Flutter embedding's ActivityPluginBinding (the engine is not served); see README.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
