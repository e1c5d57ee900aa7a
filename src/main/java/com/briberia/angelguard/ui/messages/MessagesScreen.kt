/*
 * Renders the messages tab from the notices flow of a store, showing a centred placeholder when
 * the list is empty. MessagesScreen collects the flow and hands each notice to NoticeRow inside a
 * lazy list. NoticeRow picks an accent colour from the notice kind and shows title, body and a
 * footer built from formatTime and the raw kind.
 */
package com.briberia.angelguard.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briberia.angelguard.data.Notice
import com.briberia.angelguard.data.NoticesStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tab "Mensajes": lista de avisos de [NoticesStore] (ok, SOS local, SOS remoto
 * y otros), o "Sin mensajes" si no hay ninguno.
 */
@Composable
fun MessagesScreen(store: NoticesStore) {
    // Starts from an empty list, so the first frame shows "Sin mensajes" until the flow emits;
    // collection pauses while the lifecycle is below STARTED.
    val notices by store.notices.collectAsStateWithLifecycle(initialValue = emptyList())

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF0A1A2A))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Mensajes",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        if (notices.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Sin mensajes", color = Color(0xFF9BB3C9), fontSize = 16.sp)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys by id so rows keep their identity across updates; ids must be unique within
                // one emission, because LazyColumn rejects duplicate keys.
                items(notices, key = { it.id }) { n -> NoticeRow(n) }
            }
        }
    }
}

@Composable
private fun NoticeRow(n: Notice) {
    // Matches kind exactly and case-sensitively; both SOS kinds share red, and any other value,
    // including unknown ones, falls back to blue.
    val accent = when (n.kind) {
        "ok" -> Color(0xFF2E7D32)
        "sos_local" -> Color(0xFFC62828)
        "sos_remoto" -> Color(0xFFC62828)
        else -> Color(0xFF0B4F8A)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF102437))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(n.title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(n.body, color = Color(0xFFD0E0EE), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        // Footer example: a notice created on 5 March at 14:07 with kind "ok" shows "05/03 14:07 ·
        // ok".
        Text(
            "${formatTime(n.createdAtMs)} · ${n.kind}",
            color = Color(0xFF7A93A8),
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

private fun formatTime(ms: Long): String {
    // Uses the device's default time zone and omits the year; a new formatter is built on every
    // call.
    return SimpleDateFormat("dd/MM HH:mm", Locale("es", "PY")).format(Date(ms))
}
