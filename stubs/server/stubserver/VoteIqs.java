// Stand-in for the app's servers (not part of the app): group votes. A vote belongs to a group; its
// members vote once, for one option or up to vote_type options. Who sees the voters follows the
// vote's visibility (everyone, owner and admins, or the originator alone); everyone sees the counts.
// IQs mucvote.get / mucvote.list / mucvote.vote (PROTOCOL.md section 4).
package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

final class VoteIqs {
    static final class Vote {
        final long id;
        final String group;
        final String originator;
        final String subject;
        final List<String> options;
        final int voteType;
        final Akeychat.VisiblePersonnel visibility;
        final Map<String, List<Integer>> ballots = new LinkedHashMap<>();

        Vote(long id, String group, String originator, String subject, List<String> options, int voteType,
             Akeychat.VisiblePersonnel visibility) {
            this.id = id;
            this.group = group;
            this.originator = originator;
            this.subject = subject;
            this.options = options;
            this.voteType = voteType;
            this.visibility = visibility;
        }
    }

    private static final AtomicLong ids = new AtomicLong(1000);
    private final Store store;
    private final Map<Long, Vote> votes = new LinkedHashMap<>();

    VoteIqs(Store store) {
        this.store = store;
    }

    synchronized long add(String group, String originator, String subject, int voteType,
                          Akeychat.VisiblePersonnel visibility, List<String> options) {
        Vote v = new Vote(ids.incrementAndGet(), group, originator, subject, options, voteType, visibility);
        votes.put(v.id, v);
        return v.id;
    }

    /** The answer to a mucvote.* IQ, null for other ops. */
    synchronized MessageLite answer(String user, String op, byte[] body) throws InvalidProtocolBufferException {
        switch (op) {
            case "mucvote.get": {
                Vote v = visible(Akeychat.MucVoteGetRequest.parseFrom(body).getMucVoteId(), user);
                Akeychat.MucVoteGetResponse.Builder b = Akeychat.MucVoteGetResponse.newBuilder();
                if (v == null) return b.setResult(IqHandlers.result(404, "no such vote of " + user)).build();
                return b.setResult(IqHandlers.result(0, "")).setVoteInfo(info(v, user)).setVoteType(v.voteType).build();
            }
            case "mucvote.list": {
                String group = Akeychat.MucVoteListRequest.parseFrom(body).getMucroomname();
                Akeychat.MucVoteListResponse.Builder b = Akeychat.MucVoteListResponse.newBuilder().setResult(IqHandlers.result(0, ""));
                for (Vote v : votes.values()) if (v.group.equals(group) && visible(v.id, user) != null) b.addVotes(info(v, user));
                return b.build();
            }
            case "mucvote.vote": {
                Akeychat.MucVoteRequest r = Akeychat.MucVoteRequest.parseFrom(body);
                Vote v = visible(r.getMucVoteId(), user);
                if (v == null) return IqHandlers.result(404, "no such vote of " + user);
                if (v.ballots.containsKey(user)) return IqHandlers.result(2, user + " has voted");
                TreeSet<Integer> picked = new TreeSet<>(r.getOptionIndexList());
                if (picked.isEmpty() || picked.size() > Math.max(1, v.voteType) || picked.first() < 0 || picked.last() >= v.options.size()) {
                    return IqHandlers.result(1, "choose 1 to " + Math.max(1, v.voteType) + " of the " + v.options.size() + " options");
                }
                v.ballots.put(user, new ArrayList<>(picked));
                StubServer.log(user + " voted " + picked + " in vote " + v.id);
                return IqHandlers.result(0, "");
            }
            default:
                return null;
        }
    }

    /** The vote when the user is a member of its group. */
    private Vote visible(long id, String user) {
        Vote v = votes.get(id);
        Store.Group g = v == null ? null : store.group(v.group);
        return g != null && g.members.contains(user) ? v : null;
    }

    private Akeychat.MucVoteInfo info(Vote v, String user) {
        Store.Group g = store.group(v.group);
        boolean seesVoters = v.originator.equals(user) || v.visibility == Akeychat.VisiblePersonnel.ALL
                || v.visibility == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR
                && (g.owner().equals(user) || g.admins.contains(user));
        Akeychat.MucVoteResult.Builder result = Akeychat.MucVoteResult.newBuilder().setTotalCount(v.ballots.size());
        int[] counts = new int[v.options.size()];
        for (Map.Entry<String, List<Integer>> ballot : v.ballots.entrySet()) {
            for (int i : ballot.getValue()) counts[i]++;
            Akeychat.UserMucVoteResult voted = Akeychat.UserMucVoteResult.newBuilder().setVoter(ballot.getKey())
                    .addAllOptionIndex(ballot.getValue()).build();
            if (ballot.getKey().equals(user)) result.setMyVotedResult(voted);
            if (seesVoters) result.addUserVoteResultList(voted);
        }
        for (int n : counts) result.addOptionCount(n);
        return Akeychat.MucVoteInfo.newBuilder().setResult(result).setVisiblePersonnel(v.visibility).setOriginator(v.originator)
                .setStatus(Akeychat.TaskStatus.Running).addAllOptionList(v.options).setMucroomname(v.group)
                .setMucVoteId(v.id).setSubject(v.subject).build();
    }
}
