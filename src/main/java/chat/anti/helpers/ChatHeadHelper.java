package chat.anti.helpers;

import com.txusballesteros.bubbles.BubbleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared chat-head state: the bubbles on screen (ChatHeadService's BubblesManager shows them)
 * and the ids of the dialogues they stand for; a dialogue leaves the list when its chat opens.
 */
public class ChatHeadHelper {
    public static List<BubbleLayout> bubbles = new ArrayList<>();
    public static List<String> openDialogues = new ArrayList<>();
}
