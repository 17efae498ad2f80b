package options;

/**
 * The Share to TV screen: shows the code under which the TV receives the shared label or items.
 */
public interface LabelOptions {

    void showCode(String code);
}
