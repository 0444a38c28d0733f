#!/usr/bin/env bash
# fila-de-teste.sh: a stand-in for the till's thermal printer, for tries on this machine.
#
# This is NOT a printer. It makes a print queue in Debian's CUPS whose device is a plain file, so
# the ESC/POS bytes the program sends (receipts, cash slips, the test print) land, unchanged, in
# that file, where they can be read. javax.print finds CUPS queues by itself; it hands the job to
# the `lpr` client (package cups-bsd).
# Why not `lpadmin -m raw`: a raw queue runs no filter and a file: device has no backend, so CUPS
# marks the job done and writes nothing. The queue gets instead a tiny driver (PPD) whose one
# filter, CUPS's own gziptoany, copies the bytes through as they came.
#
# Use (as root):
#     stubs/impressora/fila-de-teste.sh [queue-name] [output-file]
#     defaults: termica-de-teste  /var/tmp/pdv-impressora/saida.bin
# then point the program at the queue, before or after it starts:
#     PUT /api/configuracoes/impressora.nome  {"valor":"termica-de-teste"}
# The file holds the last job only (CUPS rewrites it per job). Run again at any time: it installs
# cups and cups-bsd only if missing, (re)starts cupsd only when it is not running or the setting
# below was off, and re-creates the queue.
set -euo pipefail

FILA=${1:-termica-de-teste}
SAIDA=${2:-/var/tmp/pdv-impressora/saida.bin}

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends cups cups-bsd
fi

# CUPS refuses file: devices unless told otherwise; cupsd reads this file only when it starts.
CONF=/etc/cups/cups-files.conf
if grep -qx 'FileDevice Yes' "$CONF" && pgrep -x cupsd >/dev/null; then
    :
else
    if grep -qE '^\s*#?\s*FileDevice' "$CONF"; then
        sed -i -E 's/^\s*#?\s*FileDevice.*/FileDevice Yes/' "$CONF"
    else
        echo 'FileDevice Yes' >> "$CONF"
    fi
    if pid=$(pgrep -x cupsd); then kill "$pid"; while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done; fi
    cupsd
fi
for _ in $(seq 1 50); do lpstat -r >/dev/null 2>&1 && break; sleep 0.2; done

mkdir -p "$(dirname "$SAIDA")"
chmod 0777 "$(dirname "$SAIDA")"
PPD=$(mktemp --suffix=.ppd)
cat > "$PPD" <<'FIM'
*PPD-Adobe: "4.3"
*FormatVersion: "4.3"
*FileVersion: "1.0"
*LanguageVersion: English
*LanguageEncoding: ISOLatin1
*PCFileName: "TERMICA.PPD"
*Manufacturer: "Teste"
*Product: "(Termica de teste)"
*ModelName: "Termica de teste"
*ShortNickName: "Termica de teste"
*NickName: "Termica de teste (bytes crus num arquivo)"
*PSVersion: "(3010.000) 0"
*cupsFilter: "application/vnd.cups-raw 0 gziptoany"
*cupsFilter: "text/plain 0 gziptoany"
*OpenUI *PageSize: PickOne
*DefaultPageSize: Bobina
*PageSize Bobina: ""
*CloseUI: *PageSize
*DefaultImageableArea: Bobina
*ImageableArea Bobina: "0 0 226 800"
*DefaultPaperDimension: Bobina
*PaperDimension Bobina: "226 800"
FIM
lpadmin -x "$FILA" 2>/dev/null || true
# CUPS warns that drivers are deprecated; they still work in 2.4 (Debian 12).
lpadmin -p "$FILA" -E -v "file://$SAIDA" -P "$PPD"
rm -f "$PPD"
lpstat -v "$FILA"
echo "Fila \"$FILA\" pronta; os bytes caem em $SAIDA"
