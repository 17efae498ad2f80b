package app.dialog;

public interface DeviceInfo {

    /**
     * The constructor is private, so only the three constants below can exist. Equality compares
     * the numeric value.
     */
    class DeviceType {
        private int value;

        /**
         * The unknown device type
         */
        public static final DeviceType UNKNOWN = new DeviceType(0);
        /**
         * The smartphone type
         */
        public static final DeviceType SMARTPHONE = new DeviceType(1);
        /**
         * The tablet type
         */
        public static final DeviceType TABLET = new DeviceType(2);


        private DeviceType(int n) {
            value = n;
        }

        /**
         * Null and instances of other classes are never equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DeviceType)) {
                return false;
            }
            return value == ((DeviceType) obj).value;
        }

        @Override
        public String toString() {
            // Value 0 and any other unmatched value print "Unknown".
            switch (value) {
                case 1:
                    return "Smartphone";
                case 2:
                    return "Tablet";
                default:
                    return "Unknown";
            }
        }
    }


    /**
     * @return the user agent
     */
    public String getUserAgent();

    /**
     * @return the manufacturer name
     */
    public String getManufacturer();

    /**
     * @return the model identifier
     */
    public String getModel();

    /**
     * @return the OS version
     */
    public String getOsVersion();

    /**
     * @return the device id
     */
    public String getDeviceId();

    /**
     * @return the applications language
     */
    public String getLanguage();

    /**
     * @return the applications country code
     */
    public String getCountry();

    /**
     * @return the phone network provider/country name
     */
    public String getCarrier();

    /**
     * @return whether the device is a tablet
     */
    public boolean isTablet();

    /**
     * @return the platform name that the server's tokens are issued for
     */
    public String getPlatform();

    /**
     * @return whether sign-in pages are asked for in their compact form
     */
    public boolean isReducedUi();

    /**
     * @return whether the device is a desktop computer
     */
    public boolean isDesktop();

    /**
     * @return the address of the device's main account, or null
     */
    public String getDefaultEmail();

    /**
     * @return the version name of the installed app
     */
    public String getClientVersion();

    /**
     * @return the id of the device's time zone
     */
    public String getTimezone();
}
