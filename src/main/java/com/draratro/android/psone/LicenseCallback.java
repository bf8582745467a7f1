/*
 * Maps each license result into CommonFunctions' static licenseStatus and errorCode and then calls
 * owner.proceed; d instead starts the online check. isLicensed decides whether a success writes
 * 105 or 0.
 */
package com.draratro.android.psone;

final class LicenseCallback implements com.android.vending.licensing.h {

	private CommonFunctions owner;
	private boolean isLicensed;

	public LicenseCallback(CommonFunctions caller, boolean isLicensed) {
		owner = caller;
		this.isLicensed = false;
		this.isLicensed = isLicensed;
	}

	@Override
	public final void a() {
		if (isLicensed) {
			CommonFunctions.licenseStatus = 105;
		} else {
			CommonFunctions.licenseStatus = 0;
		}
		owner.proceed();
	}

	@Override
	public final void a(int errorCode) {
		/**
		 * For this error code the prerequisites decide whether access is allowed.
		 */
		if (errorCode == 1193046) {
			if (owner.checkPrerequisites()) {
				a();
			} else {
				b();
			}
		} else {
			b();
		}
	}

	@Override
	public final void b() {
		CommonFunctions.licenseStatus = 103;
		CommonFunctions.errorCode = 103;
		owner.proceed();
	}

	@Override
	public final void c() {
		CommonFunctions.licenseStatus = 101;
		CommonFunctions.errorCode = 101;
		owner.proceed();
	}

	@Override
	public final void d() {
		owner.checkLicenseOnline();
	}

	@Override
	public final void e() {
		CommonFunctions.licenseStatus = 100;
		CommonFunctions.errorCode = 100;
		owner.proceed();
	}

}
