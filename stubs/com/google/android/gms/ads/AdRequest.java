// Stand-in for the ads SDK's AdRequest, which no package registry serves: a request that carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}//end of class Builder
}//end of class AdRequest
