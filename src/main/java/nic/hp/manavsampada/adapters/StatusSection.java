/*
 * Mutable holder pairing a reassignable title with two separate string lists that callers fill
 * directly.
 */
package nic.hp.manavsampada.adapters;

import java.util.ArrayList;
import java.util.List;

public class StatusSection
{
    public String title;
    public final List<String> entries = new ArrayList<>();
    public final List<String> details = new ArrayList<>();

    /**
     * Sets only the title; both lists always start empty.
     */
    public StatusSection(String t)
    {
        title = t;
    }
}
