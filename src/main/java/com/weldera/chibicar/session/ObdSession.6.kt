package com.weldera.chibicar.session

import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.elm.AdapterProbe
import com.weldera.chibicar.elm.CommandLog
import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.obd.Pids
import com.weldera.chibicar.profile.VehicleProfile
import com.weldera.chibicar.transport.DemoSignalSource
import com.weldera.chibicar.transport.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the ObdSession class: the helpers that poll the adapter,
// check whether it still answers, run the background side job, and apply decoded
// PID values to the session state. Members used here but declared elsewhere:
//   val connected: Boolean
//   private suspend fun adapterAnswers(c: ElmClient): Boolean
//   fun readDtc(silent: Boolean)
class ObdSession(
    private val now: () -> Long = System::currentTimeMillis
) {

    private val log = CommandLog(now)

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state

    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Mono-writer sur la connexion OBD: une seule commande a la fois envoyee
     * a l'adaptateur.
     */
    private val opMutex = Mutex()

    private var transport: Transport? = null
    private var client: ElmClient? = null
    private var sideJob: Job? = null
    private var profile: VehicleProfile? = null
    private var autoDtcDone = false
    /** Lecture auto des defauts au premier MIL allume. */
    var autoReadDtc = false

    /** Vrai si l'adaptateur ne repond plus : le lien est alors ferme. */
    private suspend fun hangs(c: ElmClient): Boolean {
        // The probe takes the same lock as polling, so it never interleaves with another command.
        // A failed close is ignored; the method still reports a hang.
        if (opMutex.withLock { adapterAnswers(c) }) return false
        log.add("!! the adapter does not answer: reopening the link")
        val t = transport
        if (t != null) {
            runCatching { t.close() }
        }
        return true
    }

    private suspend fun pollOne(c: ElmClient, pid: Int, sleep: SleepDetector): ElmReply? {
        // Mode 01 plus the PID as two uppercase hex digits, e.g. pid 12 gives "010C". The lock
        // covers only the send, so other commands can run between polls.
        val reply = opMutex.withLock { c.send("01%02X".format(pid)) }
        // Port perdu: on le signale a l'appelant (null). Un timeout n'est pas
        // traite comme un lien mort.
        if (reply.status == ElmStatus.LINK_LOST) return null
        // Timeouts and other non-LINK_LOST replies still reach the sleep detector.
        sleep.onReply(reply)
        // decode le PID et l'applique a l'etat
        Pids.dataFor(pid, reply.messages())?.second?.let { data ->
            applyPid(pid, data)
        }
        return reply
    }
    /**
     * Tache de fond: signaux de demo et tension 12 V, sur leur propre cadence
     * (boucle de 100 ms).
     */
    private fun startSideJob(t: Transport) {
        // At most one side loop runs per session.
        sideJob?.cancel()
        sideJob = scope.launch {
            var lastVoltageAt = now()
            while (currentCoroutineContext().isActive && connected) {
                if (_state.value.demo) {
                    if (t is DemoSignalSource) {
                        val signals = t.demoSignals()
                        _state.update { it.copy(demoSignals = signals, speedAt = if (signals.containsKey(Sig.SPEED)) now() else it.speedAt) }
                    }
                }
                // Profil sans PID live: lire la tension (ATRV) toutes les 10 s
                val prof = profile
                // A null livePids list does not count as empty; only a present, empty list
                // triggers voltage reads. The first read comes 10 s after start.
                if (prof != null && prof.livePids?.isEmpty() == true && now() - lastVoltageAt >= 10_000) {
                    // The timestamp is taken before sending, so a failed read waits another 10 s
                    // instead of retrying every 100 ms.
                    lastVoltageAt = now()
                    // A missing client ends the whole side job, demo signals included.
                    val c = client ?: return@launch
                    val r = opMutex.withLock { c.send("ATRV") }
                    if (r.ok) {
                        val v = AdapterProbe.parseVoltage(r.text)
                        if (v != null) _state.update { it.copy(voltage = v) }
                    }
                }
                delay(100)
            }
        }
    }

    private fun applyPid(pid: Int, data: ByteArray) {
        when (pid) {
            0x01 -> Pids.milStatus(data)?.let { ms ->
                _state.update { it.copy(mil = ms) }
                // Voyant allume la premiere fois: lire les defauts tout seul.
                // Parametre utilisateur, jamais d'office.
                if (ms.milOn && autoReadDtc && !autoDtcDone) {
                    val p = profile
                    // The flag is set only when the profile supports standard DTCs. Otherwise a
                    // later MIL report can try again.
                    if (p != null && p.standardDtc) { autoDtcDone = true; readDtc(silent = true) }
                }
            }
            // These PIDs bypass BY_PID and fill their own fields. Payloads shorter than 2 bytes
            // are dropped and the old value is kept.
            0x21 -> if (data.size >= 2) _state.update { it.copy(dist = Pids.DIST_MIL.decode(data)) }
            0x31 -> if (data.size >= 2) _state.update { it.copy(distCleared = Pids.DIST_CLEARED.decode(data)) }
            else -> {
                val spec = Pids.BY_PID[pid] ?: return
                // Short payloads leave the previous value untouched.
                if (data.size >= spec.bytes) {
                    val value = spec.decode(data)
                    val at = now()
                    _state.update {
                        it.copy(
                            values = it.values + (pid to value.toDouble()),
                            speedAt = if (pid == Pids.SPEED.pid) at else it.speedAt
                        )
                    }
                }
            }
        }
    }

    companion object
}
