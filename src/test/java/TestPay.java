import java.util.ListResourceBundle;

/** Message bundle of the test cassette TestPay (the framework loads one per payment system). */
public class TestPay extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return new Object[0][];
    }
}
