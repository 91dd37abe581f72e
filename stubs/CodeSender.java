/**
 * Stand-in for the SMS sender of the billing service: no SMS is sent and the answer is unpaid.
 * Only a test's own call may set paid.
 */
public class CodeSender {
    static boolean paid;

    public boolean send(String code) {
        return paid;
    }
}
