package com.valmedex.actionvideo.page.editor;

import android.os.Bundle;

import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.BaseActivity;

/** The editor, opened with the picked MediaItem under the extra "editor.picked_media_item". */
public class EditorActivity extends BaseActivity {
    MediaItem pickedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickedItem = getIntent().getParcelableExtra("editor.picked_media_item");
    }
}
