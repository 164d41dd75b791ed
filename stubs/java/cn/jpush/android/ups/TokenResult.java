// Stand-in for JPush's TokenResult: return code (0 = success) and token.
package cn.jpush.android.ups;

public class TokenResult {

    private final int returnCode;
    private final String token;

    TokenResult(int returnCode, String token) {
        this.returnCode = returnCode;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
