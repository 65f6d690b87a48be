/*
 * Holds one mutable token string behind a plain getter and setter.
 */
package mobi.calrono.app.sso;

public final class SsoToken {
    private String token;

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String token) {
        this.token = token;
    }
}
