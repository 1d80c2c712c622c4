package com.evrerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrerio.Constants;
import com.evrerio.Controller;
import com.evrerio.server.model.FamilyMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Users tab: the family members by name, in Controller's order, so a row's position is the
 * member's position in Controller's list.
 */
public class TabFragUsers extends Fragment implements AdapterView.OnItemClickListener {

    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        notifyDataSetChanged();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Members may have been added, edited or deleted in MemberEditActivity meanwhile.
        notifyDataSetChanged();
    }

    /**
     * Reloads the names from Controller; does nothing until the view exists.
     */
    public void notifyDataSetChanged() {
        if (adapter == null) {
            return;
        }
        names.clear();
        for (FamilyMember member : Controller.getFamilyMembers()) {
            names.add(member.getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), MemberEditActivity.class);
        intent.putExtra(Constants.SELECTED_FAMILY_MEMBER_POSITION, position);
        startActivity(intent);
    }
}
