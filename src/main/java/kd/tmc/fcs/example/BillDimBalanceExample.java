/*
 * The start: plays the host for one job. It opens the bill balance dimension form (fcs_billdimbalance,
 * with its first-commit plug-in) on the stand-in host, picks the demo payment bill as the bill entity
 * as a user would, and prints the property combos the plug-in filled from that bill's fields.
 */
package kd.tmc.fcs.example;

import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;

/**
 * 示例：单据余额维度配置
 */
public class BillDimBalanceExample {

    public static void main(String[] args) {
        HostView view = Host.openForm("fcs_billdimbalance", new HashMap<>());
        Host.setValue(view, "billentity", "demo_paybill");
        System.out.println("billentity: " + ((DynamicObject) view.getModel().getValue("billentity")).getString("name"));
        for (String key : new String[] { "billidprop", "orgprop", "currencyprop", "startdateprop", "enddateprop",
                "dimenprops", "be_balprop" }) {
            System.out.println(key + ": " + Host.comboItems(view, key).stream()
                    .map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.joining(", ")));
        }
    }
}
