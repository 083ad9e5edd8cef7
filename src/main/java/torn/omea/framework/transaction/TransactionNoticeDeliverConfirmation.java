package torn.omea.framework.transaction;

/**
 * Notice of a committed transaction; its listeners are told once
 * <code>confirmNoticeDelivered</code> is called.
 */
public interface TransactionNoticeDeliverConfirmation
{
	public TransactionNotice getNotice();

	public void confirmNoticeDelivered();
}
