// Stand-in: subscription update parameters (this app sells no subscription).
package purchase;

public class SubscriptionUpdateParams {
}
