// Stand-in for JPush's TokenResult: the turn-on result, of which the app reads nothing.
package cn.jpush.android.ups;

public class TokenResult {
}
