/*
 * Shows the signed-in user's pending friend requests, grouped into an incoming section and an
 * outgoing section. onCreate fetches the current user and, when there is one, calls the cloud
 * function getMyFriendRequests in the background. The callback hands an ArrayList result to
 * showRequests, which converts each object to a FriendRequest and drops accepted ones. A request
 * counts as outgoing when the user sent it. The result is a mixed list of section headers and
 * requests for FriendRequestAdapter.
 */
package chat.anti.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ListView;

import chat.anti.R;
import chat.anti.adapters.FriendRequestAdapter;
import chat.anti.helpers.Utils;
import chat.anti.objects.FriendRequest;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendRequests extends AppCompatActivity {

    private ParseUser currentUser = null;
    private String currentUserId = null;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        listView = (ListView)findViewById(R.id.list);
        currentUser = Utils.getCurrentUser();
        // With no signed-in user nothing is fetched and the list stays empty.
        if (currentUser != null){
            currentUserId = currentUser.getObjectId();
            loadFriendRequests();
        }
    }

    private void loadFriendRequests(){
        Utils.hideKeyboard(this);
        HashMap<String,String> params = new HashMap<>();

        ParseCloud.callFunctionInBackground("getMyFriendRequests", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // Only an ArrayList result is shown; an error or any other type leaves the list
                // untouched, but the progress indicator is dismissed either way.
                if (e == null && o != null && o instanceof java.util.ArrayList){
                    List<ParseObject> list = (List<ParseObject>)o;
                    showRequests(list);
                }
                Utils.dismissProgressOnUi(FriendRequests.this);
            }
        });
    }

    private void showRequests(List<ParseObject> list){
        List<FriendRequest> incaming = new ArrayList<>();
        List<FriendRequest> outgoing = new ArrayList<>();
        List<Object> items = new ArrayList<>();

        for(ParseObject obj : list){
            FriendRequest req = FriendRequest.fromParseObject(obj);
            if (!req.isAccepted()){
                // currentUserId is set in onCreate before the fetch starts, so it is non-null
                // here.
                if (currentUserId.equals(req.getSender().getId())){
                    outgoing.add(req);
                }else{
                    incaming.add(req);
                }
            }
        }

        // A header is added only for a section that has requests, so two incoming and no outgoing
        // give [incoming header, request, request]. With no pending requests the adapter gets an
        // empty list.
        if (incaming.size() > 0){
            items.add(FriendRequest.Companion.createIncomingHeader(this));
            items.addAll(incaming);
        }
        if (outgoing.size() > 0){
            items.add(FriendRequest.Companion.createOutgoingHeader(this));
            items.addAll(outgoing);
        }

        // The adapter receives both header objects and FriendRequest items in one list.
        FriendRequestAdapter adapter = new FriendRequestAdapter(this, items);
        listView.setAdapter(adapter);
    }
}
