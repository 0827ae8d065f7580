// Stand-in: a product query, with its type (1 one-time products) and SKUs.
package query;

import java.util.ArrayList;

public class QueryParams {
    public final int type;
    public ArrayList<String> skus;

    public QueryParams(int type) {
        this.type = type;
    }
}
