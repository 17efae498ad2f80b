/*
 * Holds fixed application constants shared as public static finals: a Date built from a fixed
 * epoch-millisecond count, and three EncodedValue instances.
 */
package config.keys;

import com.gallavio.client.controller.EncodedValue;

import java.util.Date;

public final class KeyConstants {

    public static final Date startDate = new Date(1715948197504L);

    /**
     * All three EncodedValue constants are built the same way, each from three strings passed in
     * the same argument positions.
     */
    public static final EncodedValue clientIdKeys = new EncodedValue(
            "OBsh4IE5HlWZjFUKi6/SvQ==", "L0iGXRLTvvbmpP8hgVj2/w==", "GeKnyIxDenUY0HunA0ksoQ==");

    public static final EncodedValue MONTAGE_KEYS = new EncodedValue(
            "LOYdr9tya/u5AnLkhVWlNwKPISSPfd+sm6I5lmqTGOwUjlEeqvoK0VHQct7iRgnlet9/LIx9hPKetJMuj3G6va5KmR4+xG76VCliFUzjnMyhuaJuqBFX6D9LSiL7wE0QkRfVmQ/RHBCa0bMhzu5wREU3zSrviohDikzijjd22ltkDfbREV7R1RS8FvjDhDwx2uQm3MmmrVPkoqEcANYF0S56xxB9Og9BTXJ7Nl22IoIOYHqF4qdjKNbh0Oged8lwMeJXuJCxstN1OjCsvw5PO0oFDNhOdZlTk/mZGtrR1JU=",
            "IrqPfHaGzH5sHTP7MMbRFA==", "FEI84nzxwkgRkvzKQS256Q==");

    public static final EncodedValue clientSecretKeys = new EncodedValue(
            "ri4k6jkBnk9hWv2sgsBRRAu0wt0XEvZhprlHZ7yiPNk=", "hqvjt5+FO32s120qBCx5AA==", "YQA++ntu4WPB6xd+eQ88Kg==");
}
