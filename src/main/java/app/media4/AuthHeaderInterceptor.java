/*
 * Adds an X-RSL-AUTHORIZATION header, holding a token from AuthTokenFactory, to every request that
 * passes through this OkHttp interceptor.
 */
package app.media4;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthHeaderInterceptor implements Interceptor {
	
	public AuthHeaderInterceptor(){}

	@Override
	public Response intercept(Chain chain) throws IOException {
		
		Request request = chain.request();

		Request.Builder newRequest = request.newBuilder();
		
		// header() replaces any value already set under this name, unlike addHeader().
		newRequest.header("X-RSL-AUTHORIZATION", AuthTokenFactory.createAuthToken());
		
		return chain.proceed(newRequest.build());
		
	}
	
}
