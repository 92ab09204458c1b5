/*
 * Mutable record of a sender's number, latest message, message time and selection flag.
 */
package ir.melmerel.budgeting.dtos;

import java.util.Date;

public class SmsSenderInfo {
    public String Number;
    public String LastMessage;
    public Date LastMessageTime;
    public boolean IsSelected;
}
