// Billing stand-in written for this project: the app's payment step hands its order here instead
// of to a real payment SDK (billing is not rebuilt). It never charges anything: it answers unpaid
// unless a test itself calls setAnswerPaid(true).
package pay;

public class PayService {

	/** Answer for an order that was paid. */
	public static final String RESULT_PAID = "paid";

	/** Answer for an order that was not paid (the default). */
	public static final String RESULT_UNPAID = "unpaid";

	private static boolean answerPaid = false;

	/**
	 * Lets a test choose the answer of the following pay calls.
	 */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	/**
	 * Takes the order (payment address, order number, subject, body, total fee) and answers
	 * RESULT_PAID or RESULT_UNPAID.
	 */
	public static String pay(String payServerUrl, String outTradeNo,
			String subject, String body, String totalFee) {
		return answerPaid ? RESULT_PAID : RESULT_UNPAID;
	}
}
