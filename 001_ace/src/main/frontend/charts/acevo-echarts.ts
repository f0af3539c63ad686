import * as echarts from 'echarts';

/*
 * Chart host for EChartsComponent: window.AcevoCharts.render(element, optionsJson) and dispose(element).
 * The options built on the server name their formatters by string placeholders; they become functions here.
 */

type Chart = { chart: echarts.ECharts; observer: ResizeObserver };

const charts = new WeakMap<HTMLElement, Chart>();

function lapTime(value: unknown): string {
  const ms = Number(value);
  if (!Number.isFinite(ms) || ms <= 0) {
    return '-';
  }
  const minutes = Math.floor(ms / 60000);
  const seconds = Math.floor((ms % 60000) / 1000);
  const millis = Math.round(ms % 1000);
  return `${minutes}:${String(seconds).padStart(2, '0')}.${String(millis).padStart(3, '0')}`;
}

function list(params: any): any[] {
  return Array.isArray(params) ? params : [params];
}

function rows(params: any, format: (value: any) => string): string {
  const items = list(params);
  const title = items.length > 0 ? items[0].axisValueLabel ?? items[0].name ?? '' : '';
  const lines = items.map((item) => `${item.marker ?? ''}${item.seriesName ?? ''}: ${format(Array.isArray(item.value) ? item.value[item.value.length - 1] : item.value)}`);
  return [title, ...lines].filter((line) => line !== '').join('<br/>');
}

const placeholders: Record<string, unknown> = {
  __acevo_ms_axis__: (value: number) => lapTime(value),
  __acevo_tooltip_ms__: (params: any) => rows(params, lapTime),
  __acevo_tooltip_bar__: (params: any) => rows(params, (value) => String(value ?? '-')),
  __acevo_tooltip_candlestick_ms__: (params: any) => list(params).map((item) => {
    const [open, close, low, high] = (item.value ?? []).slice(-4);
    return `${item.name}<br/>${lapTime(low)} / ${lapTime(open)} / ${lapTime(close)} / ${lapTime(high)}`;
  }).join('<br/>'),
  __acevo_position_axis__: (value: number) => `P${value}`,
  __acevo_tooltip_position__: (params: any) => rows(params, (value) => `P${value}`),
  __acevo_tooltip_driver_scatter__: (params: any) => {
    const data = params.data ?? {};
    return `${data.name}<br/>Laps: ${data.value?.[0]}<br/>Best Lap: ${data.bestLap ?? lapTime(data.value?.[1])}`
      + `<br/>Sessions: ${data.sessions}<br/>Tracks: ${data.tracks}<br/>${data.improvement ?? ''}`;
  },
  __acevo_tooltip_driver_benchmark__: (params: any) => {
    const data = params.data ?? {};
    return `${data.driver}<br/>${params.seriesName}: ${data.label ?? lapTime(data.value)}`;
  },
  __acevo_tooltip_calendar_activity__: (params: any) => {
    const [date, laps, sessions, drivers, collisions] = params.value ?? [];
    return `${date}<br/>Laps: ${laps}<br/>Sessions: ${sessions}<br/>Drivers: ${drivers}<br/>Collisions: ${collisions}`;
  },
  __acevo_scatter_driver_label__: (params: any) => String(params.value?.[2] ?? ''),
  __acevo_scatter_size__: (value: any[]) => Number(value?.[3] ?? 10)
};

function revive(node: any): any {
  if (typeof node === 'string') {
    return node in placeholders ? placeholders[node] : node;
  }
  if (Array.isArray(node)) {
    return node.map(revive);
  }
  if (node && typeof node === 'object') {
    if (node.__acevoLinearGradient) {
      return new echarts.graphic.LinearGradient(node.x, node.y, node.x2, node.y2, node.stops);
    }
    const result: Record<string, unknown> = {};
    Object.keys(node).forEach((key) => (result[key] = revive(node[key])));
    return result;
  }
  return node;
}

function render(element: HTMLElement, optionsJson: string) {
  let entry = charts.get(element);
  if (!entry) {
    const chart = echarts.init(element);
    const observer = new ResizeObserver(() => chart.resize());
    observer.observe(element);
    entry = { chart, observer };
    charts.set(element, entry);
  }
  entry.chart.setOption(revive(JSON.parse(optionsJson || '{}')), true);
}

function dispose(element: HTMLElement) {
  const entry = charts.get(element);
  if (entry) {
    entry.observer.disconnect();
    entry.chart.dispose();
    charts.delete(element);
  }
}

(window as any).AcevoCharts = { render, dispose };
