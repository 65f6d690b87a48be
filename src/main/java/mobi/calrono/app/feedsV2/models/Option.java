package mobi.calrono.app.feedsV2.models;


/**
 * One choice of a poll, its vote count and whether the user picked it.
 */
public class Option {

    private String _id;

    private String text;

    private int votes;

    private boolean voted;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public boolean getVoted() {
        return voted;
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
    }
}
