/*
 * Plain stand-in for the device vendor's enterprise API: one administrator's package list, as the
 * black and white list queries of ApplicationPolicy return it.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class AppControlInfo {
	public String adminPackageName;
	public List<String> entries = new ArrayList<>();

	AppControlInfo(String adminPackageName) {
		this.adminPackageName = adminPackageName;
	}

	AppControlInfo copy() {
		AppControlInfo copy = new AppControlInfo(adminPackageName);
		copy.entries.addAll(entries);
		return copy;
	}
}
