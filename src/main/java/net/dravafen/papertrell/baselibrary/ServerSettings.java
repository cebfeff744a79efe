/*
 * Shows a fixed list of backend server entries and lets the user pick the one the app talks to.
 * onCreate fills mServerList through initArray, wires a click listener and attaches
 * ServerListAdapter, which highlights the entry whose url matches the current
 * PapyrusConst.WEBSERVICE_URL. Picking a different entry saves its three URLs with
 * Utils.saveDetails, copies them into static fields of MBConst and PapyrusConst, and returns
 * RESULT_OK. Picking the entry already in use returns RESULT_CANCELED. The activity finishes after
 * either choice.
 */
package net.dravafen.papertrell.baselibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class ServerSettings extends Activity {

    private ListView lvServer;
    /**
     * Backing list, shared by reference with the adapter; initArray fills it once, before the
     * adapter is created.
     */
    private ArrayList<ServerList> mServerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serverlist);
        DisplayUtils.setScreenConfiguration(this);
        lvServer = (ListView) findViewById(R.id.list);

        // Must run before the adapter is built on mServerList, so all three entries are present
        // when the list is first drawn.
        initArray();



        lvServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ServerList item = (ServerList) parent.getAdapter().getItem(position);
                // Exact string comparison with the active url. Choosing the entry already in use
                // changes nothing and reports RESULT_CANCELED to the caller.
                if (PapyrusConst.WEBSERVICE_URL.equals(item.url)) {

                    setResult(RESULT_CANCELED);

                } else {


                    // All three URLs of one entry are saved together, so the saved service and
                    // register URLs always belong to the same server as the saved main URL.
                    Utils.saveDetails(getApplicationContext(), "server", item.url);
                    Utils.saveDetails(getApplicationContext(), "mblurbService", item.mblurbServiceUrl);
                    Utils.saveDetails(getApplicationContext(), "mblurbRegister", item.mblurbRegisterUrl);


                    setResult(RESULT_OK);

                    // The static fields are updated as well as the saved values, so code in this
                    // process that reads them sees the new server at once, without reloading the
                    // saved details.
                    MBConst.MBLURB_WEBSERVICE_URL = item.mblurbServiceUrl;
                    MBConst.MBLURB_REGISTER_URL = item.mblurbRegisterUrl;
                    PapyrusConst.WEBSERVICE_URL = item.url;

                }
                // Runs on both branches, so a tap always closes the list and delivers the result
                // set above.
                ServerSettings.this.finish();
            }
        });


        ServerListAdapter adapter = new ServerListAdapter(getApplicationContext(),
                R.layout.serverlistitem, mServerList);
        lvServer.setAdapter(adapter);
    }

    /**
     * Adds the three entries in display order. Within each entry the service URL and the register
     * URL are identical.
     */
    private void initArray() {
        mServerList.add(new ServerList("Live", "https://api.bookhost.example/Applications/",
                "https://api.bookhost.example/", "https://api.bookhost.example/"));

        mServerList.add(new ServerList("Staging", "http://stagingapi.bookhost.example/Applications/",
                "http://stagingmblurb.bookhost.example:81/", "http://stagingmblurb.bookhost.example:81/"));

        mServerList.add(new ServerList("Dev", "http://192.168.2.35/Applications/",
                "http://203.0.113.10:81/", "http://203.0.113.10:81/"));

    }

    /**
     * Renders each ServerList as one row from the given layout, showing its serverName.
     */
    public class  ServerListAdapter extends ArrayAdapter<ServerList> {
        int resourceid;
        LayoutInflater inflater;

        public ServerListAdapter(Context context,
                              int textViewResourceId, List<ServerList> list) {
            super(context, textViewResourceId, list);
            resourceid = textViewResourceId;
            inflater = (LayoutInflater) ServerSettings.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {


            if (convertView == null) {
                // Inflates a new row only when no recycled view is supplied; a recycled row is
                // reused and only its text and background are reset below.
                convertView = (LinearLayout) inflater.inflate(resourceid, null);
            }

            synchronized (convertView) {
                final ServerList item = getItem(position);

                //Allocate the TextView
                TextView textViewItem = (TextView) convertView
                        .findViewById(R.id.txtservername);

                textViewItem.setText(item.serverName.toString());


                // Rows are recycled, so both branches must set the background. Without the
                // transparent reset, a reused row that was once highlighted would stay orange for
                // another entry.
                if (PapyrusConst.WEBSERVICE_URL.equals(item.url)) {

                    convertView.setBackgroundColor(Color.parseColor("#FFA500"));
                }else {

                    convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

            }
            return convertView;
        }
    }


    /**
     * Holder for one selectable server: a display name and the three URLs that are saved and
     * applied together.
     */
    class ServerList {

        public String serverName;
        public String url;
        public String mblurbServiceUrl;
        public String mblurbRegisterUrl;

        public ServerList(String serverName, String url, String mblurbServiceUrl, String mblurbRegisterUrl) {
            this.serverName = serverName;
            this.url = url;
            this.mblurbServiceUrl = mblurbServiceUrl;
            this.mblurbRegisterUrl = mblurbRegisterUrl;
        }
    }
}
