// Stand-in: the purchase token to acknowledge.
package billing;

public class AcknowledgeParams {
    public String purchaseToken;
}
