package ru.oblerex.asteriumapp.billing;

public class BillingItem
{
    public final String title;
    public final String description;
    public final String price;
    public final Long priceMicros;
    public final String currency;
    public final String productId;

    /**
     * title must not be null, because indexOf is called on it.
     */
    public BillingItem(String title, String description, String price, Long priceMicros, String currency, String productId)
    {
        // keep the title only up to a " (" suffix
        int idx = title.indexOf(" (");
        // For example, "50 coins (Oblerex)" becomes "50 coins". A title without " (" is kept
        // whole.
        if (idx < 0)
        {
            this.title = title;
        } else
        {
            this.title = title.substring(0, idx);
        }
        this.description = description;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.productId = productId;
    }
}
