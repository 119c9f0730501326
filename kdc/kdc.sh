#!/usr/bin/env bash
# A throwaway MIT KDC for the realm SSO.TEST on 127.0.0.1, for the tests and the start.
#   kdc.sh start DIR PORT [SERVICE_PRINCIPAL...]   sets up DIR, starts krb5kdc on 127.0.0.1:PORT
#   kdc.sh stop DIR                                stops it
# The user alice (password "alice-password") may ask for renewable tickets and must pre-authenticate;
# each service principal gets a random key, written to DIR/services.keytab. DIR/krb5.conf is a
# client configuration for the realm.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
cmd=${1:?start or stop}
dir=$(realpath -m "${2:?folder}")
case "$cmd" in
start)
    port=${3:?port}
    shift 3
    [ -f "$dir/kdc.pid" ] && kill "$(cat "$dir/kdc.pid")" 2>/dev/null || true
    rm -rf "$dir"
    mkdir -p "$dir"
    cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_listen = 127.0.0.1:$port
    kdc_tcp_listen = 127.0.0.1:$port

[realms]
    SSO.TEST =
    {
        database_name = $dir/principal
        key_stash_file = $dir/stash
        acl_file = $dir/kadm5.acl
        max_life = 1d
        max_renewable_life = 30d
        default_principal_flags = +preauth
    }
CONF
    cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = SSO.TEST
    rdns = false
    dns_canonicalize_hostname = false
    dns_lookup_kdc = false
    dns_lookup_realm = false

[realms]
    SSO.TEST =
    {
        kdc = 127.0.0.1:$port
    }

[domain_realm]
    .sso.test = SSO.TEST
    sso.test = SSO.TEST
CONF
    touch "$dir/kadm5.acl"
    export KRB5_CONFIG="$dir/krb5.conf" KRB5_KDC_PROFILE="$dir/kdc.conf"
    kdb5_util create -s -r SSO.TEST -P master-password > "$dir/setup.log" 2>&1
    kadmin.local -r SSO.TEST -q "addprinc -pw alice-password alice" >> "$dir/setup.log" 2>&1
    for service in "$@"; do
        kadmin.local -r SSO.TEST -q "addprinc -randkey $service" >> "$dir/setup.log" 2>&1
        kadmin.local -r SSO.TEST -q "ktadd -k $dir/services.keytab $service" >> "$dir/setup.log" 2>&1
    done
    krb5kdc -n -r SSO.TEST -P "$dir/kdc.pid" > "$dir/kdc.log" 2>&1 < /dev/null &
    for _ in $(seq 50); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && exit 0
        sleep 0.1
    done
    echo "krb5kdc did not start: see $dir/kdc.log" >&2
    exit 1
    ;;
stop)
    [ -f "$dir/kdc.pid" ] && kill "$(cat "$dir/kdc.pid")" 2>/dev/null || true
    rm -f "$dir/kdc.pid"
    ;;
*)
    echo "usage: kdc.sh start DIR PORT [SERVICE...] | kdc.sh stop DIR" >&2
    exit 2
    ;;
esac
