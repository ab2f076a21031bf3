package chat.anti.views;

import chat.anti.newiap.Avatar;

/**
 * Avatar tiles (AvatarHelper binds each tile).
 */
public class TileAvatarAdapter {

    /**
     * Called with the avatar of the tile the user tapped.
     */
    public interface OnTileClick {
        void onClick(Avatar avatar);
    }
}
