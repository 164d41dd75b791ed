// Stand-in for JPush's UPSTurnCallBack: the result of turning push on.
package cn.jpush.android.ups;

public interface UPSTurnCallBack {
    void onResult(TokenResult tokenResult);
}
