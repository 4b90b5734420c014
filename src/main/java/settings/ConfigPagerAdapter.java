/*
 * Supplies two settings pages to a ViewPager. getItem creates a Page carrying its position in the
 * arguments, and Page.onCreateView reads it back to choose which pair of settings to bind. Each
 * field's TextWatcher writes the trimmed text to App.settings on every change, so there is no
 * separate save step. Every position other than 0 is treated as the account page.
 */
package settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.braladex.taxi.R;

import core.App;

/** The two settings pages: the connection (taxi id, server addresses) and the account. */
public class ConfigPagerAdapter extends FragmentPagerAdapter {

    public ConfigPagerAdapter(FragmentManager manager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Подключение" : "Учётная запись";
    }

    @Override
    public Fragment getItem(int position) {
        Page page = new Page();
        Bundle arguments = new Bundle();
        // The page number goes in the arguments rather than a constructor, because the system
        // recreates fragments with the no-argument constructor and restores only their arguments.
        arguments.putInt("page", position);
        page.setArguments(arguments);
        return page;
    }

    /** A page of two fields, each written to the settings as it is edited. */
    public static class Page extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.settings_page, container, false);
            EditText first = view.findViewById(R.id.firstField);
            EditText second = view.findViewById(R.id.secondField);
            TextView firstLabel = view.findViewById(R.id.firstLabel);
            TextView secondLabel = view.findViewById(R.id.secondLabel);
            // requireArguments throws IllegalStateException for a Page made without arguments;
            // getItem always sets them.
            if (requireArguments().getInt("page") == 0) {
                // The method references capture App.settings here, so each field writes to that
                // settings object.
                bind(firstLabel, first, "Идентификатор такси", App.settings.getTaxiId(), App.settings::setTaxiId);
                bind(secondLabel, second, "Адреса серверов (адрес:порт)", App.settings.getServers(), App.settings::setServers);
            } else {
                bind(firstLabel, first, "Логин", App.settings.getLogin(), App.settings::setLogin);
                bind(secondLabel, second, "Пароль", App.settings.getPassword(), App.settings::setPassword);
                // Set after bind so the password field masks its text; like the other fields it is
                // still trimmed when saved.
                second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            return view;
        }

        private interface Setter {
            void set(String value);
        }

        /** The label keeps saying what the field is once the hint has gone. */
        private static void bind(TextView label, EditText field, String hint, String value, final Setter setter) {
            label.setText(hint);
            field.setHint(hint);
            // The text is set before the watcher is added, so filling in the stored value doesn't
            // write it back.
            field.setText(value);
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every keystroke writes the trimmed text straight to the settings, e.g. "
                    // driver1 " is stored as "driver1".
                    setter.set(s.toString().trim());
                }
            });
        }
    }
}
