/*
 * Shows the app's existing configuration files for inspection in a pager with one page per file.
 * Each page offers the raw text and a key/value list parsed from the XML.
 * ConfigFilePreferenceHandler supplies (name, path) pairs, and setupPager turns each pair into a
 * ConfigTabsFragment. That fragment reads the file twice, once through readFile and once through
 * parseConfigXml and toKeyValueText, and passes both results to ConfigTextFragment tabs. The
 * intent's config_file_name extra picks the first page shown.
 */
package com.cisco.jabber.setting.developer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.viewpager2.widget.ViewPager2;

import app.startup.BaseFragment;
import app.startup.ToastHelper;
import app.ui.TabPagerAdapter;

import com.cisco.im.intune.R;
import app.startup.BaseActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.Logger;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItemShowJabberConfigActivity extends BaseActivity {
    /**
     * One parsed setting: name is the element name or the userConfig name attribute, and value is
     * its text or value attribute.
     */
    public static class ConfigEntry {
        public String name = null;
        public String value = null;

        public ConfigEntry() {
        }

        public ConfigEntry(String n, String v) {
            this.name = n;
            this.value = v;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Returns the position of the first pair whose name equals the given one, or 0, so an unknown
     * or null name opens the first page.
     */
    private int indexOfConfig(String name, ArrayList<Pair<String, String>> configFiles) {
        for (int i = 0; i < configFiles.size(); ++i) {
            if (configFiles.get(i).first.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads a whole file as UTF-8 and appends a newline after every line, including the last.
     * Returns the text on success. On a read failure it logs, closes the reader, shows a warning
     * toast and returns null.
     */
    private static String readFile(String path) {
        File file = new File(path);
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8);
            BufferedReader buffReader = new BufferedReader(reader);

            String line = null;
            StringBuilder stringBuilder = new StringBuilder();

            while ((line = buffReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            return stringBuilder.toString();

        } catch (FileNotFoundException e) {
            Logger.error(Logger.LoggerModule.JABBER, ItemShowJabberConfigActivity.class, "readFile", "e=%s", e);
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, ItemShowJabberConfigActivity.class, "readFile", "e=%s", e);
        } finally {
            // Closing the InputStreamReader also closes the wrapped FileInputStream; this runs on
            // success too, before the text is returned.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.error(Logger.LoggerModule.JABBER, ItemShowJabberConfigActivity.class, "readFile", "e=%s", e);
            }
        }
        // Reached only when the try block threw, since the success path has already returned.
        ToastHelper.makeWarningToastFromResource(JabberApplication.getApplication(), R.string.cannot_read_file,
                Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Flattens the XML into entries with a pull parser. Each START_TAG makes its name the pending
     * key, except userConfig, which takes name and value from its attributes. TEXT sets the
     * pending value, and each END_TAG emits the pair when both are set and the value is not
     * exactly one newline, then clears them. A missing stream gives an empty list, and a parse
     * error keeps what was collected so far.
     */
    private static ArrayList<ConfigEntry> parseConfigXml(String path) {
        ArrayList<ConfigEntry> configDataList = new ArrayList<ConfigEntry>();
        InputStream inputStream = FileUtils.openInputStream(path);
        if (inputStream == null) {
            return configDataList;
        }
        try {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");
            String name = null, value = null;
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The element name is the key unless a userConfig element carries name/value attributes
                    name = xmlPullParser.getName();
                    // Jabber and CachedConfig get no special handling; their names stay pending
                    // like any other element.
                    if (name.equals("Jabber")) {

                    } else if (name.equals("CachedConfig")) {

                    } else if (name.equals("userConfig")) {
                        name = xmlPullParser.getAttributeValue(null, "name");
                        value = xmlPullParser.getAttributeValue(null, "value");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    value = xmlPullParser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Example: for <a>1</a>, key a and value 1 become an entry. For <userConfig
                    // name="k" value="v"/>, the attributes give k and v and the immediate END_TAG
                    // emits them. A lone "\n" between tags is skipped.
                    if (name != null && value != null && !value.equals("\n")) {
                        configDataList.add(new ConfigEntry(name, value));
                        name = null;
                        value = null;
                    }
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.JABBER, ItemShowJabberConfigActivity.class, "readXMLFile", "e=%s", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error(Logger.LoggerModule.JABBER, ItemShowJabberConfigActivity.class, "readXMLFile", "e=%s", e);
            }
        }
        return configDataList;
    }

    /**
     * Renders each entry as the name, "\t => " and a newline, then the value and a blank line; for
     * (a, 1) that is "a\t => \n1\n\n". An empty list gives empty text.
     */
    private static CharSequence toKeyValueText(String path) {
        ArrayList<ConfigEntry> entries = parseConfigXml(path);
        StringBuilder kvList = new StringBuilder();
        for (ConfigEntry entry : entries) {
            kvList.append(entry.getName()).append("\t => \n");
            kvList.append(entry.getValue()).append("\n\n");
        }
        return kvList;
    }

    /**
     * Body of one tab, showing the string passed through createArgs under "content".
     */
    public static class ConfigTextFragment extends BaseFragment {
        public static Bundle createArgs(String fileContent) {
            Bundle args = new Bundle();
            args.putString("content", fileContent);
            return args;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.developer_show_config_tab, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView txtConfig = view.findViewById(R.id.txt_config);
            txtConfig.setText(getArguments().getString("content"));
        }
    }

    /**
     * One page per config file: a toolbar titled with the file name and position, above two tabs
     * built from the file path in the arguments.
     */
    public static class ConfigTabsFragment extends BaseFragment {
        /**
         * Both tab contents are computed when the page's view is created, on the main thread, by
         * reading the file once raw and parsing it again for the key/value view.
         */
        private void setupTabs(ViewPager2 v, String path, TabLayout tabLayout) {
            TabPagerAdapter adapter = new TabPagerAdapter(this);
            adapter.addFragment(ConfigTextFragment.class, ConfigTextFragment.createArgs(readFile(path)), getString(R.string.xml_view));
            adapter.addFragment(ConfigTextFragment.class, ConfigTextFragment.createArgs(toKeyValueText(path).toString()), getString(R.string.key_value_view));

            adapter.attachTo(v, tabLayout);
        }

        public static Bundle createArgs(String configName, String configPath) {
            Bundle args = new Bundle();
            args.putString("config_file_name", configName);
            args.putString("config_file_path", configPath);
            return args;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.developer_show_config_2, container, false);

        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getArguments().getString("config_file_name"));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation button closes the whole activity, not just this page.
                    getActivity().supportFinishAfterTransition();
                }
            });

            ViewPager2 viewPager2 = view.findViewById(R.id.viewpager);
            TabLayout tabLayout = view.findViewById(R.id.tabs);

            setupTabs(viewPager2, getArguments().getString("config_file_path"), tabLayout);
        }
    }

    /**
     * Each toolbar title gets a position suffix, while the label passed to the adapter keeps the
     * plain name; the second of three files named A gets the title "A(2/3)".
     */
    private void setupPager(ViewPager2 viewPager2, ArrayList<Pair<String, String>> nameAndPaths) {
        TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(this);

        for (int i = 0; i < nameAndPaths.size(); ++i) {
            Pair<String, String> contentAndPath = nameAndPaths.get(i);
            String index = "(" + (i + 1) + "/" + nameAndPaths.size() + ")";
            String title = contentAndPath.first + index;
            viewPagerAdapter.addFragment(ConfigTabsFragment.class, ConfigTabsFragment.createArgs(title, contentAndPath.second), contentAndPath.first);
        }
        // The adapter is set here, before onMAMCreate calls setCurrentItem, so the selection has
        // pages to land on.
        viewPager2.setAdapter(viewPagerAdapter);
    }

    /**
     * Builds the pager from the existing config files and jumps to the one named in the intent.
     */
    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.developer_show_config);
        setTitle(R.string.show_config_title);

        ViewPager2 viewPager2 = findViewById(R.id.main_viewpager);

        ArrayList<Pair<String, String>> configFiles = ConfigFilePreferenceHandler.getExistingConfigFiles();

        setupPager(viewPager2, configFiles);

        Intent intent = getIntent();
        int currentIdx = indexOfConfig(intent.getStringExtra("config_file_name"), configFiles);
        viewPager2.setCurrentItem(currentIdx);
    }
}
