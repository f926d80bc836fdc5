package ak.im.uitls.newtransform;

import java.util.ArrayList;

import k0.ForwardContent;

/** What to forward and to whom (user names or group simple names). */
public class AKCForwardModel {
    private ArrayList<ForwardContent> contents = new ArrayList<>();
    private String[] peers = new String[0];

    public ArrayList<ForwardContent> getContents() {
        return contents;
    }

    public void setContents(ArrayList<ForwardContent> contents) {
        this.contents = contents;
    }

    public String[] getPeers() {
        return peers;
    }

    public void setPeers(String[] peers) {
        this.peers = peers;
    }
}
