// Stands in for the user at the Keycloak stand-in's login page inside the app's WebView: opens the
// authorization URL, fills in the login form and submits it, without following the redirect.
package standin.keycloak;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the user at the login page that {@link KeycloakStandIn} serves. */
public final class LoginPage {

    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private LoginPage() {
    }

    /**
     * GETs the authorization URL, submits its login form with the given credentials and answers
     * the redirect's Location (e.g. "redirect_uri?code=...&state=..."), or null when the form
     * comes back (wrong credentials). A redirect straight from the GET (an error redirect) is
     * answered as well. Throws IOException when the page is no login page.
     */
    public static String signIn(String authorizationUrl, String username, String password) throws IOException {
        HttpURLConnection get = open(authorizationUrl);
        String page;
        try {
            int status = get.getResponseCode();
            if (status / 100 == 3) {
                return get.getHeaderField("Location");
            }
            page = read(get);
            if (status != 200) {
                throw new IOException("authorization page answered " + status + ": " + page);
            }
        } finally {
            get.disconnect();
        }

        Matcher form = FORM.matcher(page);
        if (!form.find()) {
            throw new IOException("no login form in page: " + page);
        }
        String action = attrs(form.group(1)).getOrDefault("action", "");
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(page);
        while (input.find()) {
            Map<String, String> a = attrs(input.group(1));
            if (a.containsKey("name") && !"submit".equalsIgnoreCase(a.get("type"))) {
                fields.put(a.get("name"), a.getOrDefault("value", ""));
            }
        }
        fields.put("username", username);
        fields.put("password", password);

        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        String target = URI.create(authorizationUrl).resolve(action).toString();
        HttpURLConnection post = open(target);
        try {
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = post.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = post.getResponseCode();
            if (status / 100 == 3) {
                return post.getHeaderField("Location");
            }
            String answer = read(post);
            if (status == 200 && FORM.matcher(answer).find()) {
                return null;
            }
            throw new IOException("login form post answered " + status + ": " + answer);
        } finally {
            post.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) {
            return "";
        }
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> attrs(String tagBody) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher a = ATTR.matcher(tagBody);
        while (a.find()) {
            m.put(a.group(1).toLowerCase(), unescape(a.group(2)));
        }
        return m;
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }
}
