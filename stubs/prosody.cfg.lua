-- Prosody 0.12 config for the app's XMPP server (im.chatapp.example on 127.0.0.1:5222), started by stubs/start.
-- Run from the repo root; state goes to $STUBS_RUN (default target/stubs) /prosody.
local run = os.getenv("STUBS_RUN") or (require "lfs".currentdir() .. "/target/stubs")
run_as_root = true
daemonize = false
c2s_ports = { 5222 }
interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "posix" }
data_path = run .. "/prosody"
pidfile = run .. "/prosody.pid"
certificates = run .. "/prosody"
log = { info = run .. "/prosody.log" }
VirtualHost "im.chatapp.example"
