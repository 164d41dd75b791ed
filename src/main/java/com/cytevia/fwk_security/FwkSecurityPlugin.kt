/*
 * Answers the Dart call checkEnvironmentSafety on the fwk_security channel with one Boolean that
 * combines a root check and a signature check. Both checkers are built fresh on every call from
 * the application context of the binding saved at attach time.
 */
package com.cytevia.fwk_security

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import util.CheckRootUtil.CheckRootUtil
import util.CheckSignUtil

class FwkSecurityPlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var channel : MethodChannel

  private lateinit var mFlutterPluginBinding: FlutterPlugin.FlutterPluginBinding

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one the Dart side opens, or calls never arrive here.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fwk_security")
    channel.setMethodCallHandler(this)
    mFlutterPluginBinding = flutterPluginBinding
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
      if (call.method == "checkEnvironmentSafety") {
        // This is null when the caller omits the argument, and it is passed on to the signature
        // checker unchanged.
        val provisionID: String? = call.argument<String>("provisionID")
        var checkRootUtil = CheckRootUtil(mFlutterPluginBinding.applicationContext)
        // Because && short-circuits, check() runs only when isRooted() returns false.
        var checkSignUtil = CheckSignUtil(mFlutterPluginBinding.applicationContext, provisionID)
        // Safe only when the device is not rooted and the signature check passes
        result.success(!checkRootUtil.isRooted() && checkSignUtil.check())
    }
    else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
