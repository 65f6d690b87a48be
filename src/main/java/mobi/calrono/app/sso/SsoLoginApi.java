package mobi.calrono.app.sso;

import com.google.gson.m;

import okhttp3.z;

import retrofit2.w.o;

/**
 * Single call to the relative path calrono/login/sso/, taking a prebuilt request body.
 */
public interface SsoLoginApi {
    @o("calrono/login/sso/")
    retrofit2.b_2<m> login(@retrofit2.w.a z requestBody);
}
