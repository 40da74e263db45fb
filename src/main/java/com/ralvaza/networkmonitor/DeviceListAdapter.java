/*
 * Shows NetworkDevice items as cards in a list. getView inflates a row or reuses one, picks an
 * icon, a tint and a border color from the device status, fills the text fields, and makes a click
 * on the card open a popup action menu. Menu choices either open a details dialog built from HTML,
 * pass the device to the ActionListener given at construction, or flip the device's disabled flag,
 * broadcast the change and call notifyDataSetChanged, which re-runs getView with the new state.
 * Rows with no identifying fields are drawn invisible, and rows whose name starts with "tun" are
 * removed from the layout.
 */
package com.ralvaza.networkmonitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.cardview.widget.CardView;

import org.jetbrains.annotations.NotNull;

import app.fenrerix.FenreRixControl;

import java.util.List;

import net.dalvovio.NetworkDevice;

import app.build.FileUtils;

public class DeviceListAdapter extends ArrayAdapter<NetworkDevice>{
    /**
     * Receives the test, configure and delete requests from the card menu. It is only dereferenced
     * when one of those items is chosen.
     */
    private final ActionListener listener;

    /**
     * Each callback gets the device of the row whose card was clicked. The adapter does no further
     * work for these three actions itself.
     */
    public interface ActionListener {
        void onTestNetwork(NetworkDevice d);
        void onConfigure(NetworkDevice d);
        void onDeleteConfiguration(NetworkDevice d);
    }


    /**
     * Resource id 0 is passed because getView inflates its own item layout and never relies on
     * ArrayAdapter's default view creation.
     */
    public DeviceListAdapter(Context context, List<NetworkDevice> itemList, ActionListener listener) {
        super(context, 0, itemList);
        this.listener = listener;
    }

    /**
     * Null interfaceName, deviceKey and ipAddress get placeholder text, but the other fields are
     * concatenated as they are. Vendor and product ids appear in decimal and hex, e.g. 4660
     * becomes "4660  - 0x1234".
     */
    public void showDetails(NetworkDevice device)
    {
        String details = "<b>Device: <u>"+device.name+"</u><br>"+device.status.label+"</b><br><small><br>Interface Name: " +
                (device.interfaceName==null ? "(not present)" : device.interfaceName) +
                "<br>USB Name: "+(device.deviceKey==null ? "(unknown)" : device.deviceKey)+"<br>" +
                "<i>MAC address: "+device.macAddress+
                "<br>Vendor Identifier: "+device.vendorId+"  - 0x"+ Integer.toHexString(device.vendorId)+
                "<br>Product Identifier: "+device.productId+"  - 0x"+ Integer.toHexString(device.productId)+
                "<br>Product Serial Number: "+device.serialNumber+
                "<br>Product Name: "+device.productName+
                "<br>Address: "+(device.ipAddress==null ? "(not present)" : device.ipAddress)+
                "<br>Supported types: <br>"+FileUtils.toDisplayString(device.networkTypes)+"</i></small>";

        // The positive button's listener does nothing, so pressing it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(device.name+" Details")
                .setMessage(Html.fromHtml(details))
                .setPositiveButton(AppResources.StringResources.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).
                create();
        dialog.show();

    }



    @NotNull
    @Override
    public View getView(int position, View convertView, @NotNull ViewGroup parent) {
        // For a null item the recycled view is returned untouched, so it keeps whatever the
        // previous device drew into it.
        NetworkDevice device = getItem(position);
        if (device == null)
        {
            return convertView;
        }

        View listItem = convertView;

        // A recycled view is reused as it is. attachToRoot is false because the list adds the
        // returned view to the parent itself.
        if(convertView == null)
            listItem = LayoutInflater.from(getContext()).inflate(AppResources.LayoutResources.item_main, parent, false);


        // we do not show devices that have no info to show........
        if (device.interfaceName == null && device.ipAddress == null &&
            device.macAddress == null && device.name == null)
        {
            // setting to invisible so that layout stays the same size
            listItem.setVisibility(View.INVISIBLE);
            // Returning here skips the visibility reset at the end, so this row stays invisible
            // until it is reused for a device that reaches that reset.
            return listItem;
        }


        TextView nameView = listItem.findViewById(AppResources.IdResources.name);
        ImageView imageView = listItem.findViewById(AppResources.IdResources.interface_image);
        TextView intNameView = listItem.findViewById(AppResources.IdResources.interface_name);
        TextView ipAddrView = listItem.findViewById(AppResources.IdResources.ip_address);
        TextView hardwareAddrView = listItem.findViewById(AppResources.IdResources.hardware_address);
        CardView cv = listItem.findViewById(AppResources.IdResources.card_view);
        LinearLayout cardBorder = listItem.findViewById(AppResources.IdResources.card_border);


        // img 0 and color 0 remain for any status the switch leaves unset. The default branch also
        // zeroes borderColor, so the ADD border filter below adds nothing.
        int img = 0, color=0;
        int borderColor = Color.LTGRAY;

        switch (device.status)
        {
            case Active:
                // A disabled Active device keeps the green border but gets the inactive icon
                // tinted gray. The border then shows the status and the icon shows the enable
                // state.
                if (!device.isDisabled())
                {
                    img = AppResources.DrawableResources.networkconfigured;
                    color = Color.GREEN;
                    borderColor = Color.GREEN;
                }
                else
                {
                    img = AppResources.DrawableResources.networkinactive;
                    borderColor = Color.GREEN;
                    color = Color.LTGRAY;
                }
                break;
            case Unconfigured:
                borderColor = Color.YELLOW;
                color = Color.YELLOW;
                img = AppResources.DrawableResources.networkfound;
                break;
            case Inactive:
            case Error:
                // set to red to indicate inactive
                borderColor = getContext().getResources().getColor(AppResources.ColorResources.atakRed);
                color = getContext().getResources().getColor(AppResources.ColorResources.atakRed);
                img = AppResources.DrawableResources.networkinactive;
                break;
            case Ignored:
            case NotPresent:
                // set to gray to indicate non applicable
                borderColor = getContext().getResources().getColor(AppResources.ColorResources.light_gray);
                color = Color.LTGRAY;
                img = AppResources.DrawableResources.network_gone;
                break;
            case Unmanaged:
                // wifi and cellular take their state from the system toggle through
                // FenreRixControl, not from the device fields. Only TE_ENABLED counts as on.
                // Otherwise borderColor stays at its LTGRAY default.
                FenreRixControl cw = FenreRixControl.getInstance(getContext());
                if ("wifi".equals(device.name))
                {
                    FenreRixControl.ToggleState ts = cw.getWifiState();
                    if (ts == FenreRixControl.ToggleState.TE_ENABLED)
                    {
                        img = AppResources.DrawableResources.network;
                        color = Color.GREEN;
                        borderColor = Color.GREEN;
                    }
                    else
                    {
                        img = AppResources.DrawableResources.networkinactive;
                        color = Color.LTGRAY;
                    }
                }
                else if ("cellular".equals(device.name))
                {
                    FenreRixControl.ToggleState ts = cw.getMobileDataState();
                    if (ts == FenreRixControl.ToggleState.TE_ENABLED)
                    {
                        img = AppResources.DrawableResources.network;
                        color = Color.GREEN;
                        borderColor = Color.GREEN;
                    }
                    else
                    {
                        img = AppResources.DrawableResources.networkinactive;
                        color = Color.LTGRAY;
                    }

                }
                else
                {
                    // show the network icon only if we have an IP address, a grayed out one if not....
                    img = AppResources.DrawableResources.network_gone;
                    // Any other unmanaged interface is always blue. Only the icon changes, and
                    // only a non-empty ipAddress turns network_gone into network.
                    if (!TextUtils.isEmpty(device.ipAddress))
                        img = AppResources.DrawableResources.network;


                    color = getContext().getResources().getColor(AppResources.ColorResources.atakBlue);
                    borderColor = getContext().getResources().getColor(AppResources.ColorResources.atakBlue);
                }
                break;
            default:
                borderColor = 0;
                break;
        }


        // The empty string is set explicitly because a recycled row would otherwise keep the
        // previous device's address.
        if (TextUtils.isEmpty(device.ipAddress))
        {
            ipAddrView.setText("");
        }
        else
            ipAddrView.setText(device.ipAddress);
        ipAddrView.setTextColor(Color.WHITE);
        intNameView.setTextColor(getContext().getResources().getColor(AppResources.ColorResources.atakRed));
        nameView.setText(device.name);
        imageView.setImageResource(img);
        // MULTIPLY scales each color channel of the icon by the tint, so GREEN keeps only the
        // drawable's green channel.
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // The status line text depends on the current disabled flag, which the menu toggle below
        // flips.
        intNameView.setText(device.getStatusText(device.isDisabled()));

        // Both values are joined with no space, e.g. interface "eth0" and MAC "aa:bb" give
        // "(eth0)aa:bb". A single value is shown alone, and with neither the field is cleared.
        if (!TextUtils.isEmpty(device.macAddress) && !TextUtils.isEmpty(device.interfaceName))
        {
            hardwareAddrView.setText("("+device.interfaceName+")"+device.macAddress);
        }
        else if (!TextUtils.isEmpty(device.macAddress))
        {
            hardwareAddrView.setText(device.macAddress);
        }
        else if (!TextUtils.isEmpty(device.interfaceName))
        {
            hardwareAddrView.setText(device.interfaceName);
        }
        else
            hardwareAddrView.setText("");


        Drawable d = getContext().getResources().getDrawable(AppResources.DrawableResources.card_edge);
        // ADD sums borderColor into the card_edge drawable's colors to tint the border. A
        // borderColor of 0 leaves the drawable as it is.
        d.setColorFilter(borderColor, PorterDuff.Mode.ADD);
        cardBorder.setBackground(d);


        // A new listener replaces the one left on a recycled card, so each click acts on the
        // device this row now shows.
        cv.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                    // The menu is rebuilt from action_menu on every click, so the removals and
                    // visibility changes below affect only this one popup.
                    MenuBuilder mb = new MenuBuilder(cv.getContext());

                    MenuInflater mi = new MenuInflater(cv.getContext());
                    mi.inflate(AppResources.MenuResources.action_menu, mb);


                    MenuPopupHelper popupHelper = new MenuPopupHelper(cv.getContext(), mb, cv);


                    popupHelper.setForceShowIcon(true);
                    // The wifi and cellular entries get no configure or delete items.
                    if ("cellular".equals(device.name) || "wifi".equals(device.name))
                    {
                        // remove the settings items, because we don't need them if we're cellular or wifi
                        mb.removeItem(AppResources.IdResources.menu_configuration);
                        mb.removeItem(AppResources.IdResources.menu_delete_configuration);
                    }

                    mb.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(@NotNull MenuBuilder menu, @NotNull MenuItem item) {

                            if (item.getItemId() == AppResources.IdResources.menu_view_info)
                            {
                                showDetails(device);
                            }
                            else if (item.getItemId() == AppResources.IdResources.menu_test_network)
                            {
                                listener.onTestNetwork(device);
                            }
                            else if (item.getItemId() == AppResources.IdResources.menu_configuration)
                            {
                                listener.onConfigure(device);
                            }
                            else if (item.getItemId() == AppResources.IdResources.menu_disable_interface)
                            {
                                // The flag is flipped first, so the toast reads the new state: a
                                // device that was enabled shows "disabling: ".
                                // notifyDataSetChanged then redraws the icon and status text
                                // through getView.
                                device.setDisabled(!device.isDisabled());
                                NetworkMonitor.sendEnableBroadcast(device);
                                Toast.makeText(getContext(), (device.isDisabled() ?  "disabling: " : "enabling: ") + device.name, Toast.LENGTH_SHORT).show();
                                DeviceListAdapter.this.notifyDataSetChanged();
                            }
                            else if (item.getItemId() == AppResources.IdResources.menu_delete_configuration)
                            {
                                listener.onDeleteConfiguration(device);
                            }


                            return false;
                        }

                        @Override
                        public void onMenuModeChange(@NotNull MenuBuilder menu) {

                        }
                    });

                    // we need to adjust the menu when one of them is disabled....

                    MenuItem mi1 = mb.findItem(AppResources.IdResources.menu_disable_interface);
                    MenuItem mi2 = mb.findItem(AppResources.IdResources.menu_test_network);

                    // The test item is shown only when both interfaceName and ipAddress are
                    // non-empty. For wifi and cellular these two items are still present, because
                    // only configure and delete were removed.
                    if (device != null)
                    {
                        mi1.setTitle(device.isDisabled() ? AppResources.StringResources.enabled_interface : AppResources.StringResources.disabled_interface);
                        mi1.setVisible(true);
                        mi2.setVisible(!(TextUtils.isEmpty(device.interfaceName) || TextUtils.isEmpty(device.ipAddress)));
                    }
                    else
                    {
                        mi1.setVisible(false);
                        mi2.setVisible(false);
                    }


                    popupHelper.show();


            }
        });



        // Names such as "tun0" are removed from the layout with GONE. Every other device is set
        // VISIBLE again, which undoes an INVISIBLE or GONE left on a recycled view.
        if (device.name != null && device.name.startsWith("tun"))
        {
            listItem.setVisibility(View.GONE);
        }
        else
        {
            listItem.setVisibility(View.VISIBLE);
        }


        return listItem;
    }


}
