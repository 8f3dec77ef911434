/*
 * Pairs an avatar ID with the result of updating that avatar; this class offers no way to read
 * either field back.
 */
package conversation;

import com.cisco.jabber.jcf.impresenceservicesmodule.UpdateAvataResult;

public class AvatarUpdateHolder {

    private String avatarId;
    private UpdateAvataResult updateResult;

    public AvatarUpdateHolder(String avatarId, UpdateAvataResult updateResult) {
        this.avatarId = avatarId;
        this.updateResult = updateResult;
    }
}
