/*
 * A mutable holder with no logic of its own. The type tells which kind of forward content this is,
 * and the two untyped fields hold the source item and the item to send, so users must cast them by
 * that type.
 */
package k0;

import ak.im.uitls.newtransform.NewTransformData;

/** One thing to forward: a message, or an imported / exported file (the share's Object[]). */
public class ForwardContent {
    private NewTransformData.AKCForwardContentType type;
    /**
     * Nothing here checks that the two objects agree with the type, and either may be null until
     * it is set.
     */
    private Object origincontent;
    private Object forwardcontent;

    public NewTransformData.AKCForwardContentType getType() {
        return type;
    }

    public void setType(NewTransformData.AKCForwardContentType type) {
        this.type = type;
    }

    public Object getOrigincontent() {
        return origincontent;
    }

    public void setOrigincontent(Object origincontent) {
        this.origincontent = origincontent;
    }

    public Object getForwardcontent() {
        return forwardcontent;
    }

    public void setForwardcontent(Object forwardcontent) {
        this.forwardcontent = forwardcontent;
    }
}
