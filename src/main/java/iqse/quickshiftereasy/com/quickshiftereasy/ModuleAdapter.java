/*
 * Fills rows of the device_name layout from a list of Module objects, putting each module's four
 * strings into four TextViews.
 */
package iqse.quickshiftereasy.com.quickshiftereasy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ModuleAdapter extends ArrayAdapter <Module>
{
    public ModuleAdapter(Context context, ArrayList<Module> modules)
    {
        super(context,0,modules);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Module module=getItem(position);
        // A recycled row is reused; a new one is inflated only when none is given, with
        // attachToRoot false because the list attaches it.
        if (convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(R.layout.device_name,parent,false);
        }
        TextView title1=convertView.findViewById(R.id.text1);
        TextView title2=convertView.findViewById(R.id.text2);
        TextView title3=convertView.findViewById(R.id.text3);
        TextView title4=convertView.findViewById(R.id.state);

        // All four texts are set on every call, so a reused row never keeps text from the module
        // it showed before.
        title1.setText(module.Name);
        title2.setText(module.Status);
        title3.setText(module.Address);
        title4.setText(module.State);
        return convertView;
    }
}
