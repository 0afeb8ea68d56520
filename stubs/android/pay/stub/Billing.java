package pay.stub;

/**
 * Stand-in for the payment SDKs (Alipay, WeChat Pay) that util.Alipay and util.Wxpay hand signed
 * orders to. There is no payment service here: every order is answered UNPAID, unless a test has
 * set another answer with setAnswerForTest.
 */
public class Billing {
    public static final String UNPAID = "UNPAID";

    private static String answer = UNPAID;

    /**
     * Blocks like an SDK's pay call; returns the order's status.
     */
    public static String pay(String channel, String signedOrder) {
        return answer;
    }

    /** For tests only. */
    public static void setAnswerForTest(String testAnswer) {
        answer = testAnswer;
    }
}
