/*
 * Sends a delivery receipt stanza for one message id to the server's receipt service. The
 * constructor builds the address once from the account's XMPP domain. execute then sends a Message
 * carrying a ReceiptExtension with that id.
 */
package app.chat.handler;

import ak.im.module.Server;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.Log;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import extension.ReceiptExtension;

public class SendRecvReceiptHandler implements DbTask {
    private final String tag = "SendRecvRecpHandler";
    private final String receiptId;
    private String receiptAddress;

    public SendRecvReceiptHandler(String receiptid) {
        this.receiptId = receiptid;
        Server s = AccountManager.getInstance().getServer();
        // With domain 'example.com' the address is 'serverreceipts.example.com'; with no server it
        // is just 'serverreceipts.'.
        receiptAddress = s != null ? "serverreceipts" + "." + s.getXmppDomain() : "serverreceipts" + ".";
    }

    @Override
    public void execute() {
        Stanza stanza = new Message();
        ReceiptExtension receipt = new ReceiptExtension();
        receipt.setId(receiptId);
        stanza.addExtension(receipt);
        stanza.setTo(receiptAddress);
        Log.i(tag, "send recv recp already:" + stanza.getStanzaId() + ",or id:" + receiptId);
        try {
            // When the connection is not effective the receipt is dropped without retry; send
            // errors are only logged.
            if (XMPPConnectionManager.Companion.getInstance().isEffective())
                XMPPConnectionManager.Companion.getInstance().getConnection().sendStanza(stanza);
        } catch (Exception e) {
            Log.w(tag, "some err happened");
            e.printStackTrace();
        }

    }
}
