/*
 * Plain stand-in for the device vendor's enterprise API (android.app.enterprise), which exists only
 * on the vendor's devices; core/policy reaches it by reflection. Only the members the agent calls.
 *
 * The device's state lives with the first manager made for an application (one application is one
 * device here): later managers of that application share it, so what one call sets the next reads
 * back. isAdminActive asks Android's DevicePolicyManager.
 */
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class EnterpriseDeviceManager {
	private static final Map<Context, EnterpriseDeviceManager> devices = new WeakHashMap<>();

	private final Context context;
	private final EnterpriseDeviceManager device;
	private boolean adminRemovable = true;
	private MiscPolicy miscPolicy;
	private ApplicationPolicy applicationPolicy;
	private BrowserPolicy browserPolicy;
	private EmailAccountPolicy emailAccountPolicy;
	private ExchangeAccountPolicy exchangeAccountPolicy;
	private RestrictionPolicy restrictionPolicy;
	private RoamingPolicy roamingPolicy;
	private SecurityPolicy securityPolicy;

	public EnterpriseDeviceManager(Context context) {
		this.context = context.getApplicationContext();
		synchronized (devices) {
			EnterpriseDeviceManager first = devices.get(this.context);
			if (first == null) {
				first = this;
				miscPolicy = new MiscPolicy();
				applicationPolicy = new ApplicationPolicy(this.context);
				browserPolicy = new BrowserPolicy();
				emailAccountPolicy = new EmailAccountPolicy();
				exchangeAccountPolicy = new ExchangeAccountPolicy();
				restrictionPolicy = new RestrictionPolicy();
				roamingPolicy = new RoamingPolicy();
				securityPolicy = new SecurityPolicy();
				devices.put(this.context, this);
			}
			device = first;
		}
	}

	/** The API level this stand-in answers for. */
	public Object getEnterpriseSdkVer() {
		return "ENTERPRISE_SDK_VERSION_2_2";
	}

	/**
	 * Always succeeds in this stub; the vendor call first checks that the caller holds the
	 * enterprise admin permission.
	 */
	public boolean setAdminRemovable(boolean removable) {
		synchronized (device) {
			device.adminRemovable = removable;
		}
		return true;
	}

	public boolean getAdminRemovable() {
		synchronized (device) {
			return device.adminRemovable;
		}
	}

	public boolean isAdminActive(ComponentName admin) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return admin != null && dpm.isAdminActive(admin);
	}

	public MiscPolicy getMiscPolicy() { return device.miscPolicy; }
	public ApplicationPolicy getApplicationPolicy() { return device.applicationPolicy; }
	public BrowserPolicy getBrowserPolicy() { return device.browserPolicy; }
	public EmailAccountPolicy getEmailAccountPolicy() { return device.emailAccountPolicy; }
	public ExchangeAccountPolicy getExchangeAccountPolicy() { return device.exchangeAccountPolicy; }
	public RestrictionPolicy getRestrictionPolicy() { return device.restrictionPolicy; }
	public RoamingPolicy getRoamingPolicy() { return device.roamingPolicy; }
	public SecurityPolicy getSecurityPolicy() { return device.securityPolicy; }
}
