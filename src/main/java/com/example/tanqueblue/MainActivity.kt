/*
 * Shows a Compose remote-control screen that sends one-character commands to a paired Bluetooth
 * device. Connecting goes in order: check or request the runtime permissions, read the already
 * bonded devices, list them in a dialog, and pass the tapped device to ConnectDialogConfirmAction.
 * Connection state, status text and socket live in shared MutableState holders, so the action
 * classes update the same values the UI reads. After connecting, the drive buttons write through
 * the socket on the IO dispatcher. The turn buttons send a command on press and send the
 * remembered drive mode again on release.
 */
package com.example.tanqueblue

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is one composable with no other activity logic.
        setContent { TanqueControlApp() }
    }
}

@Composable
fun TanqueControlApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This stays null on hardware without a Bluetooth adapter, so every later use goes through a
    // safe call and falls back to an empty device list.
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }

    // Each holder is kept both as a State object and as a delegated var, because the helper
    // actions get the objects themselves and their writes must show up in the same values the UI
    // reads.
    val isConnectedState = remember { mutableStateOf(false) }
    var isConnected by isConnectedState
    val connectionStatusState = remember { mutableStateOf("DESCONECTADO") }
    var connectionStatus by connectionStatusState
    val bluetoothSocketState = remember { mutableStateOf<BluetoothSocket?>(null) }
    var bluetoothSocket by bluetoothSocketState
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    var pairedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // This is the last lasting drive mode: "1" forward, "2" stop, or "6" backward. Turn releases
    // resend it.
    var modoActual by remember { mutableStateOf("1") }

    // Definimos el color verde neón
    val neonGreen = Color(0xFF39FF14)

    // Android 12 (API 31) and newer need the Bluetooth runtime permissions. Older versions instead
    // need fine location for Bluetooth discovery.
    val permissionsToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // The device list is read only when every requested permission was granted. One denial is
    // enough to show the denied status.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.entries.all { it.value }) {
            pairedDevices = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
            // The dialog opens only when there is something to choose. An empty bonded list only
            // changes the status text.
            if (pairedDevices.isNotEmpty()) showDialog = true else connectionStatus = "NO HAY DISPOSITIVOS EMPAREJADOS"
        } else connectionStatus = "PERMISOS DENEGADOS"
    }

    // Envía el comando por el socket solo si hay conexión activa
    val enviarComando = { comando: String ->
        bluetoothSocket?.let { socket ->
            if (socket.isConnected) scope.launch(Dispatchers.IO) {
                // Commands are dropped without notice when there is no socket or it reports not
                // connected. Otherwise SendCommandAction gets the shared state holders and runs
                // inside this IO coroutine, so the blocking socket write stays off the main
                // thread.
                SendCommandAction(comando, bluetoothSocketState, isConnectedState, connectionStatusState)(this)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {

        // --- 1. TÍTULO Y ESTADO DE CONEXIÓN ---
        Column(modifier = Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("TANQUE BLUETOOTH", color = neonGreen, fontSize = 32.sp)
            Text("by Marlo", color = neonGreen.copy(alpha = 0.5f), fontSize = 14.sp)
            Spacer(modifier = Modifier.height(10.dp))
            // The status text is green only while connected. Every other message, including
            // errors, shows red.
            Text(connectionStatus, color = if (isConnected) neonGreen else Color.Red, fontSize = 12.sp)
        }

        // --- 2. CRUCETA DE CONTROL ---
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

            // Flecha Arriba
            ControlButton("▲", neonGreen) { enviarComando("1"); modoActual = "1" }

            // Fila Central (Izquierda - Stop - Derecha)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // An example trace: while driving forward (mode "1"), holding this sends "3", and
                // letting go sends "1" again, so the tank goes back to moving forward.
                ControlGiroButton("◄", neonGreen, onPress = { enviarComando("3") }, onRelease = { enviarComando(modoActual) })
                Spacer(modifier = Modifier.width(15.dp))
                // Stop changes the remembered mode too, so a turn made after stopping ends
                // stopped.
                ControlButton("■", Color.Red) { enviarComando("2"); modoActual = "2" }
                Spacer(modifier = Modifier.width(15.dp))
                ControlGiroButton("►", neonGreen, onPress = { enviarComando("4") }, onRelease = { enviarComando(modoActual) })
            }

            // Flecha Abajo
            ControlButton("▼", neonGreen) { enviarComando("6"); modoActual = "6" }

            Spacer(modifier = Modifier.height(20.dp))

            // Botón para voltear
            ControlButton("↻", Color.Cyan) {
                // The flip command leaves the remembered mode unchanged, so later turn releases
                // still restore the last drive direction.
                enviarComando("5")
            }
        }

        // --- 4. BOTÓN DE CONEXIÓN ---
        Button(onClick = { if (!isConnected) { if (permissionsToRequest.all { ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) { pairedDevices = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList(); if (pairedDevices.isNotEmpty()) showDialog = true else connectionStatus = "NO HAY DISPOSITIVOS EMPAREJADOS" } else permissionLauncher.launch(permissionsToRequest) } else { try { bluetoothSocket?.close() } catch (e: Exception) { }; isConnected = false; connectionStatus = "DESCONECTADO" } },
            modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            border = BorderStroke(1.dp, if (isConnected) Color.Gray else neonGreen)) {
            // The click handler above either starts the permission and device flow or, when
            // connected, closes the socket. It ignores any close error, then marks the state
            // disconnected, so the UI resets even if closing fails.
            Text(if (isConnected) "DESCONECTAR" else "CONECTAR HC-06", color = if (isConnected) Color.Gray else neonGreen)
        }
    }

    if (showDialog) {
        // The dialog has no confirm button. It closes by dismissal or through the action run when
        // a row is tapped.
        AlertDialog(onDismissRequest = { showDialog = false }, confirmButton = {}, title = { Text("Seleccionar Tanque", color = neonGreen) },
            text = {
                LazyColumn {
                    // A bonded device may report no name, so its hardware address is shown
                    // instead.
                    items(pairedDevices) { device ->
                        Text(
                            device.name ?: device.address,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Each tap builds a new action holding this row's device and
                                    // the shared state, then invokes it at once.
                                    ConnectDialogConfirmAction(scope, showDialogState, device, connectionStatusState, bluetoothSocketState, isConnectedState)()
                                }
                                .padding(12.dp)
                        )
                    }
                }
            },
            containerColor = Color(0xFF1A1A1A) // Gris oscuro casi negro
        )
    }
}

/**
 * This is a round tap button. Size comes before padding, so the border and background draw inside
 * 90 − 2×8 = 74 dp, with the touch area kept inside that circle.
 */
@Composable
fun ControlButton(symbol: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(90.dp)
            .padding(8.dp)
            .border(2.dp, color, CircleShape)
            .background(Color.Black, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = color, fontSize = 35.sp)
    }
}

/**
 * This has the same look as ControlButton, but it uses raw pointer input instead of clickable, so
 * press and release can be handled apart for hold-to-turn.
 */
@Composable
fun ControlGiroButton(symbol: String, color: Color, onPress: () -> Unit, onRelease: () -> Unit) {
    Box(
        modifier = Modifier
            .size(90.dp)
            .padding(8.dp)
            .border(2.dp, color, CircleShape)
            .background(Color.Black, CircleShape)
            .pointerInput(Unit) {
                // Gira mientras se mantiene pulsado y vuelve al modo anterior al soltar
                detectTapGestures(onPress = ControlGiroPressHandler(onPress, onRelease)::invoke)
            },
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = color, fontSize = 35.sp)
    }
}
