/*
 * Mutable holder for a date, a price, a sender and a message body, all set by its one constructor
 * and exposed as public fields.
 */
package ir.melmerel.budgeting.dtos;

public class PriceItem {
    public PriceItem(long date, long price, String sender, String messageBody) {
        this.date = date;
        this.price = price;
        this.sender = sender;
        this.messageBody = messageBody;
    }
    public long date;
    public long price;
    public String sender;
    public String messageBody;
}
