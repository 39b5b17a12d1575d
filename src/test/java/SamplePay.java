import java.util.ListResourceBundle;

/** Message bundle of the test cassette SamplePay (the framework loads one per payment system). */
public class SamplePay extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        // Empty: only the bundle's existence is needed, not any messages.
        return new Object[0][];
    }
}
